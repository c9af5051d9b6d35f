// Stand-in for the consent SDK's ConsentForm: the form a user answers when consent is required.
// The stand-in never requires one; the app only keeps a reference of this type.
package com.google.android.ump

interface ConsentForm
