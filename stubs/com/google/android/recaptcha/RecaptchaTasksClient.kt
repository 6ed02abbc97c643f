/* Stand-in for the reCAPTCHA service's tasks client: executeTask makes a one-time token for the action. */
package com.google.android.recaptcha

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class RecaptchaTasksClient {
    fun executeTask(action: String): Task<String> = Tasks.forResult("$action:${UUID.randomUUID()}")
}
