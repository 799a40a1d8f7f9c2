// Stand-in for the outside plugin exception.
package com.torronix.develocity

class DevelocityException(message: String) extends RuntimeException(message)
