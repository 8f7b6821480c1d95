/*
 * Declares no methods; HtmlPrompt, TextPrompt, SelectPrompt and OutOfBandPrompt extend it.
 */
package ui.prompt;

public interface Prompt {
}
