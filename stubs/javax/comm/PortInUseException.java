/*
 * Stand-in for javax.comm.PortInUseException from the Java Communications API,
 * which no package registry serves. Only what this library uses: thrown by a
 * driver's open() when another program holds the port.
 */
package javax.comm;

public class PortInUseException extends Exception {

    /** The program that holds the port, where it is known. */
    public String currentOwner;

    public PortInUseException(String currentOwner) {
        super(currentOwner);
        this.currentOwner = currentOwner;
    }
}
