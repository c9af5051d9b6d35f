package text

/** Text that carries its own styling. */
interface StyledText
