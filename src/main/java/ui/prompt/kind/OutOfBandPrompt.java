package ui.prompt.kind;

import ui.prompt.Prompt;

/**
 * A task presented as a prompt where input is completed out-of-band
 */

public interface OutOfBandPrompt extends Prompt {
}
