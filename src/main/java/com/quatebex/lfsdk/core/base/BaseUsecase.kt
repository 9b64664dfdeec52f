/*
 * Empty abstract base that use-case classes extend; it declares no members.
 */
package com.quatebex.lfsdk.core.base

abstract class BaseUsecase
