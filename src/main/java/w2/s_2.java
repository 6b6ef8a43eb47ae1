package w2;

/**
 * Type of a frame field in the flow library; no app job reaches it.
 */
public interface s_2 {
}
