/*
 * Sets the Chinese, English and Persian text for a newcomer prompt on the given LanguageKey.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object NewAndDontKnowWhatToDo: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            zh("初来乍到不知道玩什么").en("F I R S T").fa("من تازه اینجا هستم و نمی دانم چه کار کنم")
        }
    }
}
