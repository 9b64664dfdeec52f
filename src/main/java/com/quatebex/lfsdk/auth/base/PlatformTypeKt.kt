/*
 * Declares an empty class with no members or behaviour.
 */
package com.quatebex.lfsdk.auth.base

class PlatformTypeKt  {

}
