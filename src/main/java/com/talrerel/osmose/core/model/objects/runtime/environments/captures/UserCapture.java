/*
 * User capture kind, fixed to the USER type and FREEZE mode with no state beyond the base class.
 * It is built empty, from an element factory through fillFromConverter, or by copy, and
 * copyInWithNewFiles runs copyIn before copyFiles so the target ends with its own file copies.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.data.Element;

import java.util.Date;

public class UserCapture extends BaseCapture {

    public static UserCapture from(Element.ElementFactory from) {
        UserCapture result = new UserCapture();
        BaseCapture.fillFromConverter(result, from);
        return result;
    }

    public UserCapture() {
        super(BaseCapture.CaptureType.USER, Mode3d.FREEZE);
    }

    public UserCapture(long id, Optional<Date> date) {
        super(BaseCapture.CaptureType.USER, Mode3d.FREEZE, id, date);
    }

    @Override
    public UserCapture copy() {
        UserCapture result = new UserCapture();
        copyIn(result);
        return result;
    }

    public void copyIn(UserCapture other) {
        super.copyIn(other);
    }

    public void copyInWithNewFiles(UserCapture other) {
        copyIn(other);
        super.copyFiles(other);
    }
}
