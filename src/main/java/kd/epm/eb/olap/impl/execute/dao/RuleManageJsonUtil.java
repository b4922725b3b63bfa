/*
 * Converts rule-management data to and from strings. Conditions and referenced dimension members
 * are stored as JSON, through the shared Jackson mapper or SerializationUtils, and dimension info
 * rows use a plain text form. writeInfoAsString(DynamicInfoCollection) pairs with
 * getDyInfoCollection, and writeInfoAsString(FormulaMemberPojo) pairs with getRefDimMembers, so a
 * change to one format must be matched in its reader.
 */
package kd.epm.eb.olap.impl.execute.dao;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.DynamicInfoCollection.InfoObject;
import kd.epm.eb.common.utils.StringUtils;

public class RuleManageJsonUtil {

	/**
	 * With FAIL_ON_UNKNOWN_PROPERTIES off, JSON fields that have no matching property are skipped
	 * instead of failing the read.
	 */
	public static final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static String writeValueAsString(Object obj) {
		if (obj == null) {
			throw new KDBizException("object is empty");
		}
		try {
			return objectMapper.writeValueAsString(obj);
		} catch (IOException e) {
			throw new KDBizException(ResManager.loadResFormat("规则对象序列化失败：“%1”。","RuleManageJsonUtil_0","epm-eb-olap", e.getMessage()));
		}
	}

	public static List<FormulaCondition> getConditionList(final String json) {
		// Null or empty input yields Collections.emptyList(), which is immutable, so callers must
		// copy it before adding.
		List<FormulaCondition> conditions=Collections.emptyList();
		if(StringUtils.isEmpty(json)){
			return conditions;
		}
		try {
			conditions=SerializationUtils.fromJsonStringToList(json, FormulaCondition.class);
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadResFormat("规则对象关系信息反序列化失败：“%1”。","RuleManageJsonUtil_1","epm-eb-olap", e.getMessage()));
		}
		return conditions;
	}
	
	public static Map<String, List<FormulaCondition>> getConditions(final String json) {
		// Unlike getConditionList, null or empty input returns null, not an empty value.
		Map<String, List<FormulaCondition>> conds = null;
		if (json != null && !json.isEmpty()) {
			try {
				// The anonymous TypeReference keeps the generic type, so list elements are read as
				// FormulaCondition rather than as plain maps.
				TypeReference<HashMap<String, List<FormulaCondition>>> typeRef = new TypeReference<HashMap<String, List<FormulaCondition>>>() {
				};
				conds = objectMapper.readValue(json, typeRef);
			} catch (IOException e) {
				throw new KDBizException(ResManager.loadResFormat("规则对象关系信息反序列化失败：“%1”。","RuleManageJsonUtil_1","epm-eb-olap", e.getMessage()));
			}
		}
		return conds;
	}
	
	public static DynamicInfoCollection getDyInfoCollection(final String infoStr) {
		DynamicInfoCollection infoColl = null;
		if(infoStr!=null&&!infoStr.isEmpty()){
		// Reverses writeInfoAsString. For example, "[1, A, , x]`" splits on the backtick into one
		// row, because the trailing empty piece is dropped. substring then removes the brackets,
		// and the ", " split with limit -1 keeps the empty field, giving the strings 1, A, "" and
		// x.
		String[] infoRows = infoStr.split("`");
		infoColl=new DynamicInfoCollection(ResManager.loadKDString("规则管理维度信息","RuleManageJsonUtil_2","epm-eb-olap"),new String[] {"id", "number", "longnumber", "name", "dimNum","shortnumber","datasetnumber" });
		for (String str : infoRows) {
			String rowBody = str.substring(1,str.length()-1);
			String[] rowValues = rowBody.split(", ", -1);
			infoColl.addInfo((Object[]) rowValues);
		}
		}
		return infoColl;
	}

	public static FormulaMemberPojo getRefDimMembers(final String json) {
		FormulaMemberPojo pojo=null;
		if(json!=null&&!json.isEmpty()){
			pojo=new FormulaMemberPojo(null);
			// The parsed members are appended to the new pojo's list, which is the only part that
			// writeInfoAsString(FormulaMemberPojo) writes.
			List<DimMemberPojo> refMembs = SerializationUtils.fromJsonStringToList(json, DimMemberPojo.class);
			pojo.getRefDimMembers().addAll(refMembs);
		}
		return pojo;
	}
	
	public static String writeInfoAsString(DynamicInfoCollection obj) {
		if (obj == null) {
			throw new KDBizException("info is empty");
		}
		StringBuilder buffer = new StringBuilder(128);
		List<InfoObject> info = obj.getValues();
		for (InfoObject infoObject : info) {
			List<Object> values = infoObject.getValues();
			// Appends the list's toString form, such as [1, A, x], and a backtick after every row,
			// including the last. An empty collection gives an empty string, which
			// getDyInfoCollection reads back as null.
			buffer.append(values);
			buffer.append('`');
		}
		return buffer.toString();
	}
	
	public static String writeInfoAsString(FormulaMemberPojo obj) {
		if (obj == null) {
			throw new KDBizException("info is empty");
		}
		return SerializationUtils.toJsonString(obj.getRefDimMembers());
	}

}
