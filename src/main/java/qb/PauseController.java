package qb;

/**
 * Pausing the auto-reply, and the reply texts it builds: placeholders, webhook, Dialogflow and GPT.
 */
public final class PauseController {

    private PauseController() {
    }
}
