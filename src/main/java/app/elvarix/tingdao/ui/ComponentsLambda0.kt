package app.elvarix.tingdao.ui

/** 按 [classId] 分派到对应的 Nav 回调。 */
class ComponentsLambda0(private val nav: Nav, private val classId: Int) : () -> Any? {
    /**
     * Any classId outside 0..16, negative ones included, falls through to sermonNotesNavAction. A
     * new target needs its own branch before else, or it silently opens sermon notes.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> componentsNavAction(nav)
        1 -> accountSectionFirstNavAction(nav)
        2 -> accountSectionSecondNavAction(nav)
        3 -> tingdaoAppNavAction(nav)
        4 -> feedbackInboxNavAction(nav)
        5 -> sundayColumnsFirstNavAction(nav)
        6 -> sundayColumnsSecondNavAction(nav)
        7 -> lessonScreenNavAction(nav)
        8 -> studyScreenFirstNavAction(nav)
        9 -> studyScreenSecondNavAction(nav)
        10 -> studyScreenThirdNavAction(nav)
        11 -> studyScreenFourthNavAction(nav)
        12 -> studyScreenFifthNavAction(nav)
        13 -> studyScreenSixthNavAction(nav)
        14 -> studyScreenSeventhNavAction(nav)
        15 -> homeBooksNavAction(nav)
        16 -> lessonStudyNavAction(nav)
        else -> sermonNotesNavAction(nav)
    }
}
