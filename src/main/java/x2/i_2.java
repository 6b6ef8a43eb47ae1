package x2;

/**
 * Marker of the flow library; o_2 implements it.
 */
public interface i_2 {
}
