// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class UserAvatarField extends Field<UserAvatarField> {
}
