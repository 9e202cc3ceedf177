/*
 * Base for POST requests: fixes the method and passes path and parser on to BaseRequest.
 */
package unnamed;

 abstract class PostRequest<T> extends BaseRequest<T> {

    PostRequest(String path, ResponseParser<T> parser) {
        super(path, parser, "POST");
    }

}
