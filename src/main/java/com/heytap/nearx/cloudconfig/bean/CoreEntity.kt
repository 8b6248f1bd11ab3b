package com.heytap.nearx.cloudconfig.bean

/**
 * A row of a type-1 config database (table CoreEntity, columns data1..data20). The provider hands
 * in NULL for an empty or missing column; it reads as "".
 */
class CoreEntity(
    val id: Long,
    data1: String?, data2: String?, data3: String?, data4: String?, data5: String?,
    data6: String?, data7: String?, data8: String?, data9: String?, data10: String?,
    data11: String?, data12: String?, data13: String?, data14: String?, data15: String?,
    data16: String?, data17: String?, data18: String?, data19: String?, data20: String?
) {
    /**
     * Each column is read once here, so readers never see null, and an empty column equals a
     * missing one.
     */
    val data1 = data1.orEmpty(); val data2 = data2.orEmpty(); val data3 = data3.orEmpty(); val data4 = data4.orEmpty()
    val data5 = data5.orEmpty(); val data6 = data6.orEmpty(); val data7 = data7.orEmpty(); val data8 = data8.orEmpty()
    val data9 = data9.orEmpty(); val data10 = data10.orEmpty(); val data11 = data11.orEmpty(); val data12 = data12.orEmpty()
    val data13 = data13.orEmpty(); val data14 = data14.orEmpty(); val data15 = data15.orEmpty(); val data16 = data16.orEmpty()
    val data17 = data17.orEmpty(); val data18 = data18.orEmpty(); val data19 = data19.orEmpty(); val data20 = data20.orEmpty()
}
