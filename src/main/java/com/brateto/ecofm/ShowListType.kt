package com.brateto.ecofm

/**
 * Which of the three show lists a ShowsListFragment shows, and so which headers it puts in.
 */
enum class ShowListType {
    SHOW,
    LOCAL_SHOW,
    RUBRICI_ECO_FM
}
