package app.dispatch

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MergedLibraryTest {
  @Test
  fun sqliteHelperOpensInTheNoBackupDirectory() {
    val context = RuntimeEnvironment.getApplication()
    val callback = object : SupportSQLiteOpenHelper.Callback(1) {
      override fun onCreate(db: SupportSQLiteDatabase) = db.execSQL("CREATE TABLE t (x INTEGER)")
      override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
    val config = SupportSQLiteOpenHelper.Configuration.builder(context).name("work.db").callback(callback).build()
    val helper = DispatchAdapter(0, context).create(config)
    helper.writableDatabase.close()
    assertTrue(java.io.File(context.noBackupFilesDir, "work.db").exists())
    assertThrows(IllegalArgumentException::class.java) {
      DispatchAdapter(0, context).create(SupportSQLiteOpenHelper.Configuration.builder(context).callback(callback).build())
    }
  }

  @Test
  fun rotationHelpersMapCodesAndDegrees() {
    assertEquals(listOf(0, 90, 180, 270), (1..4).map { Helpers.rotationToDegrees(it) })
    assertEquals(3, Helpers.rotationForDegrees(180))
    assertThrows(IllegalArgumentException::class.java) { Helpers.rotationForDegrees(-90) }
    assertTrue(Helpers.needsDimensionSwap(6))
  }
}
