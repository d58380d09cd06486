/*
 * Toolbar action that shows a perspective's image and a given label, and opens that perspective
 * when run. init must succeed before the action is used, because a perspective without an image
 * yields no button.
 */
package com.obvelin.huawei.platform.ui.internal;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;

public class ToolEntryAction extends Action  {
	String name;
	PerspectiveDescriptor perspective;
	public ToolEntryAction(String name,PerspectiveDescriptor perspective) {
		 this.name = name;
		 this.perspective = perspective;
	}
	
	/**
	 * Returns false without changing the action when there is no image; callers skip such actions.
	 */
	public boolean init(){
		ImageDescriptor descriptor = perspective.getImageDescriptor();
		 if(descriptor == null) {
			 return false;
		 }
		 setImageDescriptor(descriptor);
		 setText(name);
		return true;
	}

	@Override
	 public void run() {
		 try {
			// Failures to open are printed, not propagated.
			PerspectiveUtil.openPerspective(perspective.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }
}
