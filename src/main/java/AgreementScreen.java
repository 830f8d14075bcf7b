/*
 * Shows an agreement form on first launch and records acceptance in the record store "ifFirst", so
 * later launches go straight to MainScreen; declining exits the app.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import mmae.ui.Ticker;
import mmae.util.RecordStoreManager;

public class AgreementScreen extends Ticker implements CommandListener {
    Command agreeCommand;
    Command disagreeCommand;
    RecordStoreManager store = new RecordStoreManager();

    public void paint(Graphics g) {

    }

    public AgreementScreen() {
        super();
        // The listener is set and both commands are created before checkFirstRun runs, because
        // showForm attaches these commands to the form.
        this.setCommandListener(this);
        disagreeCommand = new Command("不同意", Command.OK, 1);
        agreeCommand = new Command("同意", Command.OK, 1);
        checkFirstRun();
    }

    public Form showForm(String title, String content) {
        Form form = new Form(title);
        form.append(content);
        form.addCommand(disagreeCommand);
        form.addCommand(agreeCommand);
        form.setCommandListener(this);
        iApp.setScreen(form);
        return form;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == disagreeCommand) {
            iApp.exitApp();
        } else if (command == agreeCommand) {
            // Agreeing writes one record so that the next checkFirstRun finds a nonzero count; the
            // store is closed right after.
            store.openStore("ifFirst");
            store.addStringRecord("h");
            store.closeStore();
            iApp.menuScreen = new MainScreen();
        }
    }

    public void checkFirstRun() {
        store.openStore("ifFirst");
        int temp = store.getRecordCount();
        store.closeStore();
        // An empty store means acceptance was never recorded; any count above zero skips the form,
        // whatever the records hold.
        if (temp == 0) {
            showForm("蓝海通讯提示您!",
                    "您将要开始的应用是由远山影像科技公司开发、拥有并运营的远山全景浏览器。蓝海通讯不承担该程序任何方面的任何责任,包括但不限于其性能、知识产权、支持、服务及内容。此应用免费,但在使用过程中可能还会产生须付给移动运营商的GPRS数据流量费等费用。与移动运营商相关的费用请参看移动运营商公布的收费标准。以上服务、内容和收费如有改变,恕不另行通知,欲了解有关信息请阅读“帮助”。选“同意”表示您了解并接受以上与使用本服务相关的条款,并同意承担由此产生的流量费等费用。选“不同意”退出服务。本服务目前只面向已开通GPRS服务的用户。");
        } else {
            iApp.menuScreen = new MainScreen();
        }
    }
}
