/*
 * Checks Core's configuration store under Robolectric. The tests cover loading JSON and reading
 * entries by Id, by dotted path and by ancestry, and dropping everything when a parse fails. They
 * also cover updates that keep an entry's Id, platform variants and source options under a filter,
 * state matching by ApplicationCoreObserver, and which Core a second start hands out. Each test
 * loads its own JSON into the shared store.
 */
package com.velrotor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigurationCoreTest {
    private lateinit var configurationCore: ConfigurationCore

    @Before
    fun setUp() {
        // Core starts once per process; later calls return the running one.
        CoreTestSupport.initializeCore()
        configurationCore = Core.configurationCore
    }

    @Test
    fun loadsJsonAndReadsValuesByIdAndByPath() {
        val loaded = configurationCore.loadFromString(
            """{"name":"test","version":2,"Configuration":{"Id":"Root",
               "Multiverse":[{"Id":"News","Title":"Nyheter","Pages":[{"Id":"Front","ModuleType":"Header","Count":3}]}]}}"""
        )

        assertEquals(true, loaded)
        assertEquals("Nyheter", configurationCore.configurationWithId("News")?.get("Title"))
        assertEquals("Header", configurationCore.configurationWithId("Front")?.get("ModuleType"))
        // JSON integers read back as Long.
        assertEquals(3L, configurationCore.valueAtPath("Front.Count"))
        assertEquals("Nyheter", configurationCore.valueAtPath("News.Title"))
        // Ancestors run from the nearest parent up to the root.
        assertEquals(listOf("News", "Root"), configurationCore.getAncestors("Front"))
    }

    @Test
    fun rejectsJsonThatDoesNotParseAndForgetsTheOldConfiguration() {
        configurationCore.loadFromString("""{"name":"old","Configuration":{"Id":"Root","Multiverse":[{"Id":"News"}]}}""")

        assertFalse(configurationCore.loadFromString("not json"))
        // A failed load leaves none of the old entries behind.
        assertNull(configurationCore.configurationWithId("News"))
    }

    @Test
    fun updatesAtIdAreReadBackAndCannotOverwriteTheId() {
        configurationCore.loadFromString("""{"name":"test","Configuration":{"Id":"Root","Multiverse":[{"Id":"News","Title":"Old"}]}}""")

        // The Id in the update is ignored while Title is applied.
        configurationCore.updateConfigurationAtIdUnsafe("News", mapOf("Title" to "New", "Id" to "Other"))

        assertEquals("New", configurationCore.valueAtPath("News.Title"))
        assertEquals("News", configurationCore.configurationWithId("News")?.get("Id"))
    }

    @Test
    fun platformVariantsPickTheActivePlatformWhileSourceOptionsStay() {
        // Set before loading, so variants are picked while the JSON is read.
        configurationCore.setConfigurationFilter(listOf("android", "phone"))
        configurationCore.loadFromString(
            """{"name":"test","Configuration":{"Id":"Root","DataVerse":[{"name":"numbers","type":"static","data":[1,2]}],
               "Multiverse":[{"Id":"News","Title":"Phone","Title:tablet":"Tablet","Items":"{source:numbers}"}]}}"""
        )

        val news = configurationCore.configurationWithId("News")!!
        assertEquals("Phone", news["Title"])
        // A key for another platform is removed, and the source reference in Items reads as the
        // undefined marker rather than the DataVerse numbers.
        assertNull(news["Title:tablet"])
        assertEquals("__UNDEFINED__", news["Items"])
    }

    @Test
    fun aPresentValueMatchesAStateButNotTheAbsentValuesOne() {
        val observer = ApplicationCoreObserver()

        // !any fails for a present value, so with no other option there is no match; with
        // state:open added, that option is returned.
        assertNull(observer.performMatching(listOf("!any"), "open"))
        assertEquals("state:open", observer.performMatching(listOf("!any", "state:open"), "open"))
    }

    @Test
    fun aSecondStartIsTheOneThatCoreHandsOut() {
        Core.deinitialize()
        // After deinitialize the support starts a new Core, and Core must now return that one's
        // configuration store.
        val second = CoreTestSupport.initializeCore()

        assertSame(second.configurationCore, Core.configurationCore)
    }
}
