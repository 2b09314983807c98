package com.aldaza.tert.models.API;

/**
 * Reply of the PIN status call; only its message is carried.
 */
public class GetPinResponse extends APIResponse {
}
