package RalneMex;

/**
 * The settings of a cipher: its algorithm id, key size and the options of one algorithm (the TEA
 * variant).
 */
public class CipherSettings {
    private int algorithmId;
    private int keySize;
    private String teaAlgorithm = "";

    /**
     * @param owner the component the settings belong to
     * @param parent the settings these belong to
     * @param algorithmId the algorithm at the start
     */
    public CipherSettings(Object owner, Object parent, int algorithmId) {
        this.algorithmId = algorithmId;
    }

    public int getAlgorithmId() {
        return algorithmId;
    }

    public void setAlgorithmId(int algorithmId) {
        this.algorithmId = algorithmId;
    }

    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    public String getTeaAlgorithm() {
        return teaAlgorithm;
    }

    public void setTeaAlgorithm(String teaAlgorithm) {
        this.teaAlgorithm = teaAlgorithm;
    }

    /**
     * Puts the options of one algorithm back to their defaults, for a new algorithm.
     */
    protected void resetState() {
        teaAlgorithm = "";
    }

    /**
     * Reads ("Name") or sets ("Name=Value") a setting; the names a subclass does not take are
     * refused.
     */
    protected String config(ArgumentReader reader) throws DropboxException {
        throw new DropboxException(202, "Unknown setting: " + reader.getName());
    }
}
