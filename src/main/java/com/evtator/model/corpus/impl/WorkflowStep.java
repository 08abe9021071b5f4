package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "workflow_step".
 */
public class WorkflowStep extends DataObject<WorkflowStep> implements DTOMetaInfo.Cached {

	public static final String NODE_NAME = "workflow_step";

	public WorkflowStep(AXml xml) {
		super(xml);
	}

	public WorkflowStep() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<WorkflowStep> getBaseClass() {
		return WorkflowStep.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public int getWfId() {
		return xml().getAttrInt("wf_id", 0);
	}

	public int getId() {
		return xml().getAttrInt("id", 0);
	}

	public int getWfStateId() {
		return xml().getAttrInt("wf_state_id", 0);
	}

	public String getName() {
		return xml().getAttr("name");
	}

	public static DataObjectKey<WorkflowStep> newPk(int wfId, int id) {
		WorkflowStep dto = new WorkflowStep();
		dto.xml().setAttr("wf_id", wfId);
		dto.xml().setAttr("id", id);
		return new DataObjectKey<WorkflowStep>(dto);
	}
}
