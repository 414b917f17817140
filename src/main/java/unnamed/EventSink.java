package unnamed;

/**
 * Receives the state events of a Widget (0 focus chain changed, 1 timer expired, 2 destroyed,
 * 3 scroll limits changed, 4 size changed in a layout pass, 5 shown changed, 6 other layout pass).
 * Registered with Widget.addSink.
 */
public interface EventSink {

    /**
     * event is one of the seven codes listed on this interface; source is the widget that raised
     * it.
     */
    void onWidgetEvent(Widget source, byte event);

}
