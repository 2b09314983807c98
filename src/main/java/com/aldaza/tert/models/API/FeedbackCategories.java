package com.aldaza.tert.models.API;

/**
 * Reply of the feedback categories call; only its message is carried.
 */
public class FeedbackCategories extends APIResponse {
}
