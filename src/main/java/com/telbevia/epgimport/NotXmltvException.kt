/*
 * An IOException subtype that carries only a caller-supplied message.
 */
package com.telbevia.epgimport

import java.io.IOException

class NotXmltvException(message: String) : IOException(message)
