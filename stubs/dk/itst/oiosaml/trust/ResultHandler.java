// Stand-in for OIOSAML's trust library (dk.itst.oiosaml.trust), which no registry serves.
package dk.itst.oiosaml.trust;

/**
 * Receives the result of a request. Only a parameter type here.
 */
public interface ResultHandler<T> {
}
