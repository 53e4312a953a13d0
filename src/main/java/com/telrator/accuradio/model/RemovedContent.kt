/*
 * Mutable holder for removed content; var fields with null defaults allow empty construction and
 * later assignment.
 */
package com.telrator.accuradio.model

data class RemovedContent(
	var id: IdModel? = null,
	var title: String? = null,
	var description: String? = null,
	var image_url: String? = null,

	)
