/*
 * Result holder filled by HttpRequest.execute: the status is always set, the body only on 200 with
 * a parser, and the error message only on other statuses.
 */
package unnamed;

 class HttpResponse<T> {

    private int statusCode;
    private String errorMessage;
    private T body;

    int getStatusCode() {
        return statusCode;
    }

    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    T getBody() {
        return body;
    }

    void setBody(T body) {
        this.body = body;
    }

}
