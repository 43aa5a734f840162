/*
 * Adds no fields; it types an RMI request as a BaseRequestDTO.
 */
package com.belsania.rrobin.dto;

public class RMIRequestDTO extends BaseRequestDTO {

	private static final long serialVersionUID = 1L;
}
