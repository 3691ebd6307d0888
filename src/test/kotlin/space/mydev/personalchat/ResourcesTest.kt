package space.mydev.personalchat

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ResourcesTest {
    /** The committed R.java keeps its numbers: each id it names resolves to a resource of that name. */
    @Test
    fun everyPinnedIdResolvesToItsName() {
        val res = ApplicationProvider.getApplicationContext<android.content.Context>().resources
        // Resource names for styles use dots where their R fields have underscores, so for styles
        // each '_' is mapped back to '.'.
        val pinned = listOf(R.string::class.java, R.mipmap::class.java, R.style::class.java).flatMap { type ->
            type.fields.map { "${type.simpleName}/${it.name.replace('_', if (type == R.style::class.java) '.' else '_')}" to it.getInt(null) }
        }
        // Only the Firebase project ids and the adaptive icon layers, which nothing reads, are absent.
        val used = pinned.filter { (name, _) -> listOf("gcm_", "google_", "project_id", "ic_launcher_background", "ic_launcher_foreground").none { it in name } }
        // getResourceName returns "package:type/name", so only "type/name" is compared.
        used.forEach { (name, id) -> assertEquals(name, res.getResourceName(id).substringAfter(':')) }
    }
}
