package unnamed;

/**
 * The bearer token the API hands out for the app's id and key.
 */
public class LoginResult {

    private final String token;

    LoginResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
