/*
 * Data source that creates a native provider by name, hands it the parameters and a reference to
 * its own data property, and forwards pause and resume to it.
 */
package com.velrotor.core

class NativeSource(name: String, val providerName: String, baseParameters: Map<String, Any?>) : DataVerseSource(name, baseParameters) {

    private lateinit var nativeProvider: NativeProvider

    init {
        val providerInstance = Core.getInstance().dataVerseCore.instansiateNativeProvider(providerName)
        if (providerInstance != null) {
            nativeProvider = providerInstance.invoke()
            nativeProvider.parameters(parameters)
            // Lets the provider write results straight into this source's data through
            // NativeProvider.updateData.
            nativeProvider.target(::data)
        } else {
            Core.getInstance().platform.log("** ProviderSource unknown provider: $providerName")
        }
    }

    override fun pauseAction() {
        // no provider is set when the provider name was unknown
        if (this::nativeProvider.isInitialized) {
            nativeProvider.pause()
        }
    }

    override fun resumeAction() {
        if (this::nativeProvider.isInitialized) {
            nativeProvider.resume()
        }
    }

}
