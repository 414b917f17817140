package unnamed;

/**
 * A widget that carries a caption: an alignment (0 or 1) and a text given either directly or as a
 * message id.
 */
public interface Captioned {

    /**
     * Only alignments 0 and 1 are defined for a caption.
     */
    void setCaptionAlign(byte align);

    void setCaptionId(int textId);

    void setCaption(String text);

}
