// Stand-in for the consent SDK's FormError: why a consent request or form failed.
package com.google.android.ump

class FormError(val errorCode: Int, val message: String)
