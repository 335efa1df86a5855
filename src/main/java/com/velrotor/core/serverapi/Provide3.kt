/*
 * Holds the parsed hash and package URL of a response, read from a decoded JSON map.
 */
package com.velrotor.core.serverapi

import com.velrotor.core.util.DecodedJsonUtil.expectString

object Provide3 {

    data class Response(
            val hash: String,
            val packageUrl: String
    ) {

        companion object {

            /**
             * Maps the snake_case key package_url to packageUrl; missing or non-string values are
             * left to expectString.
             */
            fun parse(map: Map<String, Any?>): Response {
                return Response(
                        expectString(map["hash"]),
                        expectString(map["package_url"])
                )
            }

        }

    }

}
