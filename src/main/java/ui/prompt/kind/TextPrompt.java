/*
 * Adds no methods to Prompt; it serves purely as a distinct type.
 */
package ui.prompt.kind;

import ui.prompt.Prompt;

public interface TextPrompt  extends Prompt{
}
