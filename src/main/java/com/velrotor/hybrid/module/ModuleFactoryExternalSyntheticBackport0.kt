/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.velrotor.hybrid.module

class ModuleFactoryExternalSyntheticBackport0 {
}
