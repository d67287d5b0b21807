/*
 * Checks taskLabel: INTERACTION takes its label from the subtype, TRIAL ignores the subtype, and
 * an unknown type gets the generic label.
 */
package app.model

import org.junit.Assert.assertEquals
import org.junit.Test

class TaskTypeLabelsTest {
    @Test fun interactionUsesSubtypeAndUnknownFallsBack() {
        assertEquals("去点赞", taskLabel("INTERACTION", "LIKE"))
        assertEquals("完成互动", taskLabel("INTERACTION", null))
        assertEquals("开始体验", taskLabel("TRIAL", "LIKE"))
        assertEquals("去完成任务", taskLabel("NEW_KIND", null))
    }
}
