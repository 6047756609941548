/*
 * Callbacks a tag connection uses to report connection changes, status updates and detected
 * impacts.
 */
package com.talvario.drivewell.service.tag;

import com.talvario.drivewell.service.types.TagImpactData;
import com.talvario.drivewell.service.types.TagStatus;

interface TagEventListener {
	void onTagConnectionChanged(TagConnectionThread connection);

	void onTagStatusChanged(TagConnectionThread connection, TagStatus tagStatus);

	void onImpactDetected(TagImpactData e);
}
