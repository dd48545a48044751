package app.elvarix.tingdao.ui

import androidx.compose.runtime.MutableState

// Shared lambda class: `$r8$classId` selects which lambda body runs.
class HomeBooksKtExternalSyntheticLambda21(state: MutableState<*>, classId: Int) : Function0<Any?> {
    @JvmField val `$r8$classId`: Int = classId
    /**
     * The state is star-projected so that one class can carry states of any value type. Its value
     * type is not checked here.
     */
    @JvmField val `f$0`: MutableState<*> = state

    override fun invoke(): Any? {
        // Ids 0 to 25 pick their own bodies. Any other value, including a negative one, runs the
        // last PlayerScreenKt body. An id meant for a new body with no case of its own would run
        // that body without any error. Several ids share one holder class and still run different
        // bodies; 14 to 16 all use TranscriptKt$TranscriptOverlay$6.
        return when (`$r8$classId`) {
            0 -> HomeBooksKt.`$r8$lambda$fRhoNa0fJhyFdQkAoRzO0jGpA_g`(`f$0`)
            1 -> `AccountScreensKt$AccountSection$2`.`$r8$lambda$LmKFSHJscIdUu14vqSu7gmW5pmc`(`f$0`)
            2 -> `AccountScreensKt$AccountSection$2`.`$r8$lambda$o3O1KHTRWPfWA9GvSVmnw6f3_DM`(`f$0`)
            3 -> `AccountScreensKt$AccountSection$6`.`$r8$lambda$rznZwPD8gi8RYq_DumtNULWl96U`(`f$0`)
            4 -> `AppKt$TingdaoApp$3`.`$r8$lambda$MNmLKpf_sg7tof_9OhbZ40fHP9Y`(`f$0`)
            5 -> `AppKt$TingdaoApp$3`.`$r8$lambda$EL_KhavWB0fetCSxwmaSubuiKzw`(`f$0`)
            6 -> `AppKt$TingdaoApp$3$1$4`.`$r8$lambda$YcaT2qUvSdjCQaaYs_Q3ckWt2u4`(`f$0`)
            7 -> `AppKt$TingdaoApp$3$1$4`.`$r8$lambda$eCJsK9pQ3XEi5x0ELRIcNT53J_8`(`f$0`)
            8 -> `ComponentsKt$Scrubber$3$1$1$1`.`$r8$lambda$sIXWrpR_ymonbxXdj1zfegnscqw`(`f$0`)
            9 -> `LessonStudyKt$LessonScreen$6$5`.`$r8$lambda$MOBL7YqdXDrqsBiIW2YTwL33ZhM`(`f$0`)
            10 -> `LessonStudyKt$NotesScreen$1`.`$r8$lambda$L59TszwRJTB73YesrDnUsDcwc9s`(`f$0`)
            11 -> `LessonStudyKt$NotesScreen$1$2$3`.`$r8$lambda$PKm5NwK8bwrnMHHYnU638__5RjY`(`f$0`)
            12 -> `LessonStudyKt$SearchScreen$4`.`$r8$lambda$xb5HRjUvpqzE2EuKddhZ4_1Q89Q`(`f$0`)
            13 -> `PlayerScreenKt$PlayerScreen$9`.`$r8$lambda$UsyxA7jdhR8SnyyscKEFNvXv4p0`(`f$0`)
            14 -> `TranscriptKt$TranscriptOverlay$6`.`$r8$lambda$gdlCdOzdDQsy_3LNCYzwDCsWdhw`(`f$0`)
            15 -> `TranscriptKt$TranscriptOverlay$6`.`$r8$lambda$Sv4Y4dMiAWjVIa94mwmFXjSpmNk`(`f$0`)
            16 -> `TranscriptKt$TranscriptOverlay$6`.`$r8$lambda$hmtEt06XeOJGroMJ1vYq7wJtbSo`(`f$0`)
            17 -> AccountScreensKt.`$r8$lambda$dLKBlqFIZ8AyoWAHtYyw_0VqdIQ`(`f$0`)
            18 -> AccountScreensKt.`$r8$lambda$8QmyFCP_XvK5d4MMFH_0_IET7f8`(`f$0`)
            19 -> HomeBooksKt.`$r8$lambda$8KkbnMtC12rjLi0I5nyu5kRc0oU`(`f$0`)
            20 -> LessonStudyKt.`$r8$lambda$B64betZfD8TwR9vdxdIuqVDxhGk`(`f$0`)
            21 -> PlayerScreenKt.`$r8$lambda$hMmvStuCX_Uak9hFrOFHR4707Tc`(`f$0`)
            22 -> PlayerScreenKt.`$r8$lambda$KnQ1_ba7jebdCD_YtIVbNq73_YQ`(`f$0`)
            23 -> PlayerScreenKt.`$r8$lambda$9njoLwb4F56Zn4nLz9s90qAVS_g`(`f$0`)
            24 -> PlayerScreenKt.`$r8$lambda$ugw8rkvQFApWKJIR8pYLNSPijcg`(`f$0`)
            25 -> PlayerScreenKt.`$r8$lambda$n43dgOaa9BlJPFPp7tU0uowjlxo`(`f$0`)
            else -> PlayerScreenKt.`$r8$lambda$cSUGAKg62MGML9EbmsgPNPQjmVU`(`f$0`)
        }
    }
}
