package persistence

/** A store whose expired events can be cleaned up. */
interface StoreCleaner
