package M;

/**
 * Type of a frame field in the flow library; no app job reaches it.
 */
public interface y_2 {
}
