// Stand-in for the phone's call log (Robolectric has no provider for it): CallLog.Calls rows kept
// in an in-memory SQLite table, queried with the caller's projection, selection and order.
// Register it with Robolectric.setupContentProvider(CallLogStub::class.java, CallLog.AUTHORITY).
package me.melvinor.smsgateway.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog.Calls

class CallLogStub : ContentProvider() {
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE calls (${Calls._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Calls.NUMBER} TEXT, " +
                "${Calls.DATE} INTEGER, ${Calls.TYPE} INTEGER, ${Calls.PHONE_ACCOUNT_ID} TEXT, ${Calls.PHONE_ACCOUNT_COMPONENT_NAME} TEXT)")
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        db.query("calls", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insertOrThrow("calls", null, values)
        context!!.contentResolver.notifyChange(Calls.CONTENT_URI, null)
        return Uri.withAppendedPath(Calls.CONTENT_URI, id.toString())
    }

    override fun getType(uri: Uri): String? = null
    /**
     * update and delete change no rows and return 0 here, unlike the platform call log provider,
     * which applies them to the stored calls.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
