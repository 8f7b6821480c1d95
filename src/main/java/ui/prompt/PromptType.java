package ui.prompt;

public enum PromptType {      //this type can have these kind of values. //Example: SINGLE_TEXT_INPUT can be used as PromptType.SINGLE_TEXT_INPUT)

    SINGLE_TEXT_INPUT,
    SINGLE_SELECT,
    MULTI_SELECT,
    OUT_OF_BAND,
    HTML_UI;

}
