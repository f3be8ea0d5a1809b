package cc.sylerel.framework.updateplugin;

/**
 * The dialog's close icon, a Base64 PNG: a plain placeholder, a solid red disc of 40 by 40 pixels.
 */
class PictureDatas {

    static final String picDatas = "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAYAAACM/rhtAAAAgElEQVR42u3YuRHAIAxEUZoioP9aXIedkvjgENLivzPkLxLSpkScc5R8Pr2QKDdsL8wcOgtmArXCTUFa44aQq3BdyNW4ZmRooBfuMzI00Bv3igQ4AoyCu0UCBAgQ4I9mIV/d1huN/sLKTaJ62e13uEtUHxLlkUT9JlNgylTApMoFOL0/QOXi/acAAAAASUVORK5CYII=";
}
