package unnamed;

/**
 * The owner a root Widget is built with (the MIDlet); the root keeps it and returns it from
 * Widget.getLayout().
 */
public interface Layout {
}
