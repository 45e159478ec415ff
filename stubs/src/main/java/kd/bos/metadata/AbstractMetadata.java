/*
 * Stand-in for the host platform's AbstractMetadata: designer metadata of one number, read from
 * the definition that ships in resources/metadata (host.Metadata).
 */
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private final String number;

    protected AbstractMetadata(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
