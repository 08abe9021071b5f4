package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "role_permission". A workflow state bound of -1 means no bound.
 */
public class RolePermission extends DataObject<RolePermission> implements DTOMetaInfo.Cached {

	public static final String NODE_NAME = "role_permission";

	public RolePermission(AXml xml) {
		super(xml);
	}

	public RolePermission() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<RolePermission> getBaseClass() {
		return RolePermission.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public String getRole() {
		return xml().getAttr("role");
	}

	public String getPermissionSet() {
		return xml().getAttr("permission_set");
	}

	public int getWfStateFrom() {
		return xml().getAttrInt("wf_state_from", -1);
	}

	public int getWfStateTo() {
		return xml().getAttrInt("wf_state_to", -1);
	}

	public int getWfTargetStateFrom() {
		return xml().getAttrInt("wf_target_state_from", -1);
	}

	public int getWfTargetStateTo() {
		return xml().getAttrInt("wf_target_state_to", -1);
	}
}
