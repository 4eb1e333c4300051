package RalneMex;

/**
 * The password that protects the bags of a saved store, when it differs from the store password.
 */
public class ProtectionSettings {
    private final String password;

    public ProtectionSettings(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
