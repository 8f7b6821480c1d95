package ui.prompt.kind;

import ui.prompt.Prompt;

/**
 * A task presented as a prompt where values are selected.
 */
public interface SelectPrompt extends Prompt {
}
