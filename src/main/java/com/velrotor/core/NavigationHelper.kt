/*
 * Builds and parses navigation strings shaped like name(parameters), such as Viewer:article(...).
 * Each builder puts fixed keys into a map and hands it to buildViewer, which encodes the map
 * through ParameterStringHelper. getFunctionFromPath reverses this, splitting such a string into a
 * Viewer holding the name and the parsed parameter map.
 */
package com.velrotor.core

open class NavigationHelper {
  data class Viewer(val function: String, val parameters: Map<String, String>)

  companion object {
    fun getFunctionFromPath(functionPath: String): Viewer {
      // Parsing needs a "(" and drops the last character as the closing ")". For example,
      // "Viewer:www(x)" gives the name "Viewer:www" and the parameter text "x". With no "(",
      // indexOf returns -1 and substring throws.
      val indexOfPar1: Int = functionPath.indexOf("(")
      val functionName: String = functionPath.substring(0, indexOfPar1)
      val functionParameters = functionPath.substring(indexOfPar1 + 1, functionPath.length - 1)

      val parameterMap: Map<String, String> = ParameterStringHelper.parseParameters(functionParameters)
      return Viewer(functionName, parameterMap)
    }
    fun buildViewerContainer(containerId: String, animation: String): String {
      val map = mapOf("containerId" to containerId, "animation" to animation)
      return buildViewer("Viewer:container", map)
    }

    fun buildViewerSpread(publicationKey: String, page: String): String {
      val map = mapOf("publicationKey" to publicationKey, "page" to page)
      return buildViewer("Viewer:spread", map)
    }

    fun buildViewerArticle(articleKey: String): String {
      val map = mapOf("articleKey" to articleKey)
      return buildViewer("Viewer:article", map)
    }

    fun buildViewerArticle(articleKeys: List<String>, articleKey: String): String {
      // The list travels as one value, joined with single spaces, so ["a", "b"] becomes "a b".
      val map = mapOf("articleKeys" to articleKeys.joinToString(" "), "articleKey" to articleKey)
      return buildViewer("Viewer:article", map)
    }

    fun buildViewerArticle(publicationKey: String, articleKey: String): String {
      val map = mapOf("publicationKey" to publicationKey, "articleKey" to articleKey)
      return buildViewer("Viewer:article", map)
    }

    fun buildViewerWWW(url: String): String {
      val map = mapOf("url" to url)
      return buildViewer("Viewer:www", map)
    }

    fun buildViewerWWW(url: String, external: String): String {
      val map = mapOf("url" to url, "external" to external)
      return buildViewer("Viewer:www", map)
    }


    fun buildViewer(functionName: String, parameters: Map<String, String>): String {
      val quoteMethod: (String) -> String = ParameterStringHelper::shortestQuotedIfNecessary
      val parameterString = ParameterStringHelper.encodeParameters(parameters, quoteMethod)
      // The name, "(", the encoded parameters and ")" give the shape that getFunctionFromPath
      // splits back apart.
      return "$functionName($parameterString)"
    }
  }
}
