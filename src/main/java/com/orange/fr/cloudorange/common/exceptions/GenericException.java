package com.orange.fr.cloudorange.common.exceptions;

/**
 * Generic use exception
 *
 */
public class GenericException extends Exception {

}
