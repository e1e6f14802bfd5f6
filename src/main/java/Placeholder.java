/**
 * Declares no fields or methods.
 */
public class Placeholder {
}
