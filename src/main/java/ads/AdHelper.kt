package ads

/** Slot the main screen keeps for an ad helper; it holds no state of its own. */
class AdHelper
