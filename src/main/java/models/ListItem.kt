package models

/** One row of the drawer menu: its icon and its text. */
data class ListItem(val icon: Int, val title: String)
