package input

/** Content an input method offers to the editor; [impl] is its platform-level form. */
class InputContent(val impl: Any)
