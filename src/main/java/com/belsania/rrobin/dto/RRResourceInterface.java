/*
 * Marker type with no methods; implementing it only makes a type Serializable.
 */
package com.belsania.rrobin.dto;

import java.io.Serializable;

public interface RRResourceInterface extends Serializable {

	
}
