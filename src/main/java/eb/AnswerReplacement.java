package eb;

/**
 * One entry of the rule editor's tag picker: a title to show and the text (the tag) to insert.
 */
public class AnswerReplacement {

    private String title;
    private String text;

    public AnswerReplacement() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The text inserted into the reply when the entry is picked. */
    public String getTag() {
        return text;
    }
}
