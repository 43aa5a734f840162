package com.belsania.rrobin.dto;

/**
 * Adds no fields of its own. It only gives plain target details a distinct type.
 */
public class ObjectRequestDTO extends BaseRequestDTO {

	private static final long serialVersionUID = 1L;
}
